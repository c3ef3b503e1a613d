// Stand-in for Brigadier's Suggestions: the words offered for the partly typed one.
package com.mojang.brigadier.suggestion;

import java.util.List;

/**
 * Holds plain strings, while Brigadier keeps Suggestion objects with ranges.
 */
public record Suggestions(List<String> list) {}
