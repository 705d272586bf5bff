/*
 * Holds an immutable snapshot of license, invite-code, renewal, activation and membership-plan
 * data; every property has a default, so a no-argument instance describes an unlicensed user with
 * empty lists and maps.
 */
package cn.quarovex.ly.util

/**
 * Dates stay as unparsed strings and lastRefreshed starts at 0; since all properties are val,
 * updates go through copy().
 */
data class LicenseState(
    val isLicensed: Boolean = false,
    val licenseType: String? = null,
    val licensePlanLabel: String? = null,
    val currentLevel: String = "普通用户",
    val grantedAt: String? = null,
    val expiresAt: String? = null,
    val inviteCode: String? = null,
    val inviteCodeChangeCount: Int = 0,
    val inviteCodeMaxChanges: Int = 0,
    val canChangeInviteCode: Boolean = false,
    val parentInviteCode: String? = null,
    val parentBoundAt: String? = null,
    val inviteRecords: List<InviteRecord> = emptyList(),
    val inviteRewardSummary: InviteRewardSummary? = null,
    val renewalRecords: List<RenewalRecord> = emptyList(),
    val activationUsageRecords: List<ActivationUsageRecord> = emptyList(),
    val membershipPlans: List<MembershipPlan> = emptyList(),
    val features: Map<String, FeatureQuota> = emptyMap(),
    val lastRefreshed: Long = 0,
)
