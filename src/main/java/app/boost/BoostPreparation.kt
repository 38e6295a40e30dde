/*
 * What a boost scan found: whether it succeeded, a line describing it, and the plan to run.
 */
package app.boost

data class BoostPreparation(
    val success: Boolean,
    val detail: String,
    val plan: BoostManager.BoostPlan,
)
