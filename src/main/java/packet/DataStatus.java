/*
 * Status numbers that a DataField moves through; PacketFactory sets Data_Making when it hands out
 * a field that is still awaiting its reply.
 */
package packet;

/**
 * States of a DataField; 0 is a new one, to send.
 */
public interface DataStatus {
    int ERROR = -1;
    int Data_Making = 1;
    int Data_Done = 2;
}
