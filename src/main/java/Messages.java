/**
 * The message shown under a revived party member.
 */
public final class Messages {
    public static int messageId = 40;
}
