package com.garberen.android.model

/** An offer to renew the user's lease: its texts as they are shown, and the options it gives. */
data class LeaseRenewalOffer(
    val id: String = "",
    val leaseId: String = "",
    val dueByDate: String? = null,
    val daysNotice: Int = 0,
    val currentResidency: String? = null,
    val currentRate: String = "",
    val currentLeaseEndsDate: String = "",
    val options: List<Option> = emptyList(),
    val confirmationMessage: String = "",
    val surveyId: String = ""
) {
    /**
     * One option the offer gives. Its rate is display text, as the offer's currentRate is, not a
     * number to compute with.
     */
    data class Option(val optionId: String = "", val rate: String = "", val description: String = "")
}
