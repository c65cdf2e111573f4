/*
 * Checked exception that carries only a message string.
 */
package app.channel;

public class ChannelException extends Exception {
    public ChannelException(String info) {
        super(info);
    }
}
