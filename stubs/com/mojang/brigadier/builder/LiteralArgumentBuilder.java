// Stand-in for Brigadier's LiteralArgumentBuilder: a fixed word of a command.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Map;

public final class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    private LiteralArgumentBuilder(String literal) { this.literal = literal; }
    public static <S> LiteralArgumentBuilder<S> literal(String name) { return new LiteralArgumentBuilder<>(name); }

    @Override protected LiteralArgumentBuilder<S> getThis() { return this; }
    @Override public boolean parse(String word, Map<String, Object> values) { return word.equals(literal); }
    @Override public void listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // Case-sensitive here, unlike Brigadier, which compares both in lower case.
        if (literal.startsWith(builder.getRemaining())) builder.suggest(literal);
    }
}
