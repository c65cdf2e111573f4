/*
 * Holds the channel string passed in at construction for later reading.
 */
package app.channel;

import java.util.Map;

// 专门存放渠道信息的类
public class ChannelInfo {
    public final String channel;  // 渠道号

    public ChannelInfo(String channel, Map<String, String> extras) {
        this.channel = channel;
    }
}
