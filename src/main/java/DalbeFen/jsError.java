/*
 * Holds one script error's message, file name and type; line is not set by the constructor, stays
 * 0 until setLine, and jsExecutionContext.addErrorLine sets it.
 */
package DalbeFen;

public class jsError {

	private String message;
	private String type;
	private long line;
	private String fileName;

	public jsError(String message, String fileName, String type) {
		this.message = message;
		this.type = type;
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public long getLine() {
		return line;
	}

	public String getMessage() {
		return message;
	}

	public String getType() {
		return type;
	}

	public void setLine(long line) {
		this.line = line;
	}
}
