/*
 * Two-value enum separating SAAS and ON_PREM deployments.
 */
package me.selvenia.nsignage.model.data

enum class DeploymentMode {
    SAAS,
    ON_PREM
}
