/*
 * Converts quest JSON to and from UTF-8 bytes under fixed size limits, and derives a hex SHA-256
 * fingerprint from a quest's JSON form.
 */
package dev.ralvifen.spquests;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class QuestWire {
    public static final int MAX_PACKET = 900_000;
    public static byte[] encode(String json) {
        var bytes = json.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_PACKET) throw new IllegalArgumentException("Quest packet exceeds limit");
        return bytes;
    }
    public static String decode(byte[] bytes) {
        if (bytes.length > MAX_PACKET) throw new IllegalArgumentException("Quest packet exceeds limit");
        // Malformed bytes raise an error instead of being replaced, and that error is rethrown as
        // IllegalArgumentException.
        try { return StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes)).toString();
        }
        catch (CharacterCodingException e) { throw new IllegalArgumentException("Invalid quest packet", e); }
    }
    public static byte[] action(String json) {
        // encode applies the MAX_PACKET check first.
        var bytes = encode(json);
        // Quest actions get a much tighter bound than full packets.
        if (bytes.length > 2 * 1024) throw new IllegalArgumentException("Quest action exceeds limit");
        return bytes;
    }
    public static String signature(Quest quest) {
        // The digest covers Gson's serialization of the quest, so a change to any serialized field
        // gives a different 64-character hex string. SHA-256 is required on every Java platform,
        // so the catch is not expected to run.
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
            .digest(QuestCatalog.JSON.toJson(quest).getBytes(StandardCharsets.UTF_8))); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
}
