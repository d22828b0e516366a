/*
 * An empty class with no members, which RecommendationSetThread keeps as its owner.
 */
package app.recommendation;

public class RecommendationProvider {
}
