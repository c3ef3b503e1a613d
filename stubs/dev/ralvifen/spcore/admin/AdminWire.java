// Stand-in for SP Core's admin wire format: JSON, and a module's revision as the SHA-256 of its JSON.
package dev.ralvifen.spcore.admin;

import com.google.gson.Gson;

import dev.ralvifen.spcore.api.admin.AdminPanel;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class AdminWire {
    public static final Gson JSON = new Gson();

    public static String revision(AdminPanel.Module module) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(JSON.toJson(module).getBytes(StandardCharsets.UTF_8))); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
}
