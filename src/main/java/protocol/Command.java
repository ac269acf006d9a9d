/*
 * Gives each wire command its number; ResponseReader maps a frame's cmd back to a Command with
 * fromValue to choose its handler.
 */
package protocol;

/**
 * The file server's commands, each with its number on the wire.
 */
public enum Command {
    ShakeHands_One(1), ShakeHands_Two(2), UpLoad(3), Download(4), Extra_Address_Tracker(5), GetBusiData(6);

    private final int value;

    Command(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Linear search over the values; an unknown number gives null, which finds no handler in
     * HandlerRegistry.
     */
    public static Command fromValue(int value) {
        for (Command command : values()) {
            if (command.value == value) {
                return command;
            }
        }
        return null;
    }
}
