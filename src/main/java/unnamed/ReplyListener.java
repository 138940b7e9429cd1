/*
 * Turns the two option replies from a dialog into text. On either reply it closes the top dialog,
 * appends the reply to the shared buffer and wakes threads waiting on that buffer. Errors and
 * other messages are ignored.
 */
package unnamed;

import com.mivalor.app.MyMidlet;

public final class ReplyListener implements ResultListener {
    private final StringBuffer replies;
    private final MyMidlet midlet;

    public ReplyListener(MyMidlet midlet, StringBuffer replies) {
        this.midlet = midlet;
        this.replies = replies;
    }

    public final void error(Object obj, Object param1, Object param2, String errorMessage) {
    }

    public final void event(Object obj, Object param1, Object param2, Object message) {
        synchronized (replies) {
            if ((message == "first option reply")) {
                MyMidlet.getGuiCanvas(midlet).popDialog();
                replies.append("first option reply");
                replies.notifyAll();
            } else if ((message == "second option reply")) {
                MyMidlet.getGuiCanvas(midlet).popDialog();
                replies.append("second option reply");
                replies.notifyAll();
            }
        }
    }
}
