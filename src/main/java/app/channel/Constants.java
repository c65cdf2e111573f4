/*
 * Shared log tag used when logging the channel lookup result.
 */
package app.channel;

public final class Constants {

    public static final String logTag = "b";
}
