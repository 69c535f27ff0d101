/*
 * A no-argument callback that calls the activity's navigation method for articles.
 */
package me.jalvavia.ui.main.compose

internal class NavigateToArticlesAction(private val activity: MainComposeActivity) : () -> Unit {
    override fun invoke() { activity.navigateToArticles() }
}
