/*
 * Shows Pet objects in PetViewHolder rows and hands each row the edit callback from the
 * constructor. Lists passed to submitList are diffed against the previous one. Items with the same
 * id count as the same pet, and a row is rebound only when its Pet is no longer equal to the old
 * one.
 */
package com.garberen.android.ui.pets.list

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import com.garberen.android.model.Pet
import com.garberen.android.util.inflate
import com.garberen.onelakeplace.R

class PetsListAdapter(private val onPetEditClick: (id: String) -> Unit) :
    ListAdapter<Pet, PetViewHolder>(DIFF_CALLBACK) {

    override fun onBindViewHolder(holder: PetViewHolder, position: Int) {
        val pet = getItem(position)
        holder.bind(pet, onPetEditClick)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PetViewHolder {
        val view = parent.inflate(R.layout.pets_list_item)
        return PetViewHolder(view)
    }

    companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Pet>() {
            override fun areItemsTheSame(oldItem: Pet, newItem: Pet): Boolean {
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: Pet, newItem: Pet): Boolean {
                return oldItem == newItem
            }
        }
    }
}
