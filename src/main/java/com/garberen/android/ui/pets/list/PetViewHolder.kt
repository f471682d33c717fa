/*
 * Fills one pet row from a Pet with its name, birthday, registration status and photo. It also
 * wires the edit button so that a debounced tap reports the pet's id to the callback given to
 * bind. Rows are reused for different pets, so every field and the listener are set on each bind.
 */
package com.garberen.android.ui.pets.list

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garberen.android.model.Pet
import com.garberen.android.util.DebouncedClickListener
import com.garberen.android.util.loadImage
import kotlinx.android.synthetic.main.pets_list_item.view.*
import org.threeten.bp.format.DateTimeFormatter

class PetViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    companion object {
        /**
         * Shared by all holders; single-letter fields give unpadded numbers, so March 7 prints as
         * 3/7 followed by the year.
         */
        private val dateFormatter = DateTimeFormatter.ofPattern("M/d/y")
    }

    fun bind(pet: Pet, onPetEditClick: (id: String) -> Unit) {
        itemView.petsListItemName.text = pet.name
        val birthdayStr = pet.birthday?.format(dateFormatter) ?: ""
        itemView.petsListItemBirthday.apply {
            text = birthdayStr
            // The text and its icon are hidden together when there is no birthday, so a reused row
            // never shows an old value.
            visibility = if (pet.birthday != null) View.VISIBLE else View.GONE
        }
        itemView.petsListItemBirthdayIcon.visibility = if (pet.birthday != null) View.VISIBLE else View.GONE
        itemView.petsListItemRegistrationStatus.text = pet.registrationStatus
        itemView.petsListItemPhoto.loadImage(pet.photoUrl)
        // A new listener is made on each bind and captures this pet, so a tap reports the id of
        // the pet now shown.
        itemView.petsListItemEdit.setOnClickListener(PetEditClickListener(onPetEditClick = onPetEditClick, pet = pet))
    }

    inner class PetEditClickListener(
        delay: Long = 500L,
        interval: Long = 500L,
        private val onPetEditClick: (id: String) -> Unit,
        private val pet: Pet
    ) : DebouncedClickListener(interval) {
        override fun onDebouncedClick(v: View) {
            onPetEditClick(pet.id)
        }
    }
}
