package dev.ralvifen.spquests;

import dev.ralvifen.spquests.client.QuestClient;

import example.Game;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Runs each test in the example host on a fresh game folder, with the mod loaded once as the game does. */
abstract class GameTest {
    @TempDir Path dir;
    Game game;

    @BeforeEach void start() { game = new Game(dir); }
    @AfterEach void stop() { game.stop(); }

    /**
     * The same folder is reused, so saved catalog, world and tracking files carry over.
     */
    void restart() { game.stop(); game = new Game(dir); }

    /** Runs a line of the example and answers the chat it caused. */
    List<String> say(String line) throws Exception {
        // Cleared first, so only the chat caused by this line is returned.
        game.player.messages.clear();
        game.run(line);
        // Delivers queued packets before the chat is read.
        game.deliver();
        return game.player.messages.stream().map(Component::getString).toList();
    }

    QuestStore.State state(String id) { return SpQuests.store(game.server).state(game.player.getUUID(), id); }

    QuestNetwork.Entry entry(String id) {
        return QuestClient.view.entries.stream().filter(e -> e.quest().id().equals(id)).findFirst().orElseThrow();
    }

    Button button(String label) {
        return game.client.screen.children().stream().filter(b -> b.getMessage().getString().equals(label)).findFirst().orElseThrow();
    }

    /** Adds quests to the catalog file and reloads it, as an operator would after editing it. */
    void addQuests(Quest... quests) throws Exception {
        QuestCatalog.Document doc = QuestCatalog.read(SpQuests.config());
        doc.quests.addAll(List.of(quests));
        // Reloading by command puts the edited file through the same validation an operator's edit
        // would get.
        QuestStore.write(SpQuests.config(), doc);
        say("/quests reload");
    }
}
