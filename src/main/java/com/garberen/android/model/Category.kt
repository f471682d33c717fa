package com.garberen.android.model

/** A deal category; its icon is a key such as "icon-bell". */
data class Category(val name: String = "", val icon: String = "") {
    /**
     * Each call builds a new instance; as a data class it equals any other Category("All",
     * "icon-market").
     */
    companion object {
        /** The category that stands for every deal. */
        fun all() = Category("All", "icon-market")
    }
}
