// Stand-in for Brigadier's CommandDispatcher: parses a typed line over the registered literal/argument tree.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public final class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Unlike Brigadier, which merges a literal of the same name into the existing root node and
     * returns the built node, this stub appends a duplicate root and returns nothing.
     */
    public void register(LiteralArgumentBuilder<S> command) { roots.add(command); }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S, ?> node = walk(List.of(input.trim().split(" +")), source, arguments);
        if (node == null || node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** Suggestions for the last, partly typed word of the line. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        List<String> words = List.of(input.split(" ", -1));
        SuggestionsBuilder builder = new SuggestionsBuilder(words.getLast());
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> options = roots;
        if (words.size() > 1) {
            ArgumentBuilder<S, ?> node = walk(words.subList(0, words.size() - 1), source, arguments);
            options = node == null ? List.of() : node.getArguments();
        }
        for (ArgumentBuilder<S, ?> option : options)
            if (option.getRequirement().test(source)) option.listSuggestions(new CommandContext<>(source, arguments), builder);
        return builder.buildFuture();
    }

    private ArgumentBuilder<S, ?> walk(List<String> words, S source, Map<String, Object> arguments) throws CommandSyntaxException {
        ArgumentBuilder<S, ?> node = null;
        List<ArgumentBuilder<S, ?>> options = roots;
        for (String word : words) {
            node = null;
            // Takes the first child in registration order that passes its requirement and parses
            // the word; Brigadier tries each fitting child and prefers a literal match.
            for (ArgumentBuilder<S, ?> option : options)
                if (option.getRequirement().test(source) && option.parse(word, arguments)) { node = option; break; }
            if (node == null) return null;
            options = node.getArguments();
        }
        return node;
    }
}
