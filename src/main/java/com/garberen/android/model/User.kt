/*
 * Holds the signed-in resident together with the home cards and lists that come with them;
 * hasFeature tells whether a feature key is switched on for the user by looking it up in features.
 */
package com.garberen.android.model

/** The signed-in resident, as `users/current` describes them. */
data class User(
    val id: String = "",
    val firstName: String = "",
    val lastName: String? = null,
    val name: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val avatarUrl: String? = null,
    val reservations: List<Reservation> = emptyList(),
    val userRentables: List<UserRentable> = emptyList(),
    val features: List<String> = emptyList(),
    var unreadCount: Int = 0,
    val clickpayRedirectUrl: String = "",
    val surveyCard: SurveyCardData? = null,
    val leaseRenewalOfferCard: LeaseRenewalOfferCardData? = null,
    val maintenanceReviews: List<MaintenanceReview> = emptyList(),
    val rentCard: RentCardData? = null,
    val packages: List<ResidentPackage> = emptyList(),
    val moveInReport: MoveInReport? = null,
    val visitors: List<VisitorRequest> = emptyList(),
    val authorizedEntrants: List<AuthorizedEntrantRequest> = emptyList(),
    val maintenanceRequests: List<MaintenanceRequest> = emptyList()
) {
    /**
     * An exact, case-sensitive match against the list, so an empty features list makes every key
     * false.
     */
    fun hasFeature(key: String) = key in features
}
