// Stand-in for the ROM's SDK: the ROM's extra notification fields.
package android.app;

public class MiuiNotification {
	private int messageCount;
	private int floatTime;

	public void setMessageCount(int messageCount) {
		this.messageCount = messageCount;
	}

	public void setFloatTime(int floatTime) {
		this.floatTime = floatTime;
	}
}
