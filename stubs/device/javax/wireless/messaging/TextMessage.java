/*
 * Stand-in for the JSR-120 device API (javax.wireless.messaging), which no registry serves.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    String getPayloadText();

    void setPayloadText(String text);
}
