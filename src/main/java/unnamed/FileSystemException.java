/*
 * An IOException that carries a numeric code for the file-node classes: codes 1-4 are raised
 * directly and codes 16-21 wrap a cause.
 */
package unnamed;

import java.io.IOException;

public final class FileSystemException extends IOException {

	public static final int E_NOT_SUPPORTED = 1;
	public static final int E_DOTDOT = 2;
	public static final int E_IS_A_DIRECTORY = 3;
	public static final int E_DOES_NOT_EXIST = 4;

	public static final int E_CREATE_CHILD = 16;
	public static final int E_DELETE_CHILD = 17;
	public static final int E_OPEN_CHILD = 18;
	public static final int E_OPEN_STREAM = 19;
	public static final int E_OPEN_STREAM_WRITE = 20;
	public static final int E_UNKNOWN_LAST_MODIFIED = 21;

	public int errorCode;

	public FileSystemException() {
		super();
		errorCode = 0;
	}
	
	public FileSystemException(int pErrorCode) {
		super();
		errorCode = pErrorCode;
	}

	public FileSystemException(Exception pParentException, int pErrorCode) {
		// A wrapped FileSystemException contributes no message, so getMessage falls back to the
		// outer code, as in "File System Error: 18".
		super(pParentException instanceof FileSystemException ? null : pParentException.getMessage());
		errorCode = pErrorCode;
	}

	public final String getMessage() {
		String lBase = super.getMessage();
		if (lBase == null) {
			lBase = "File System Error: " + String.valueOf(errorCode); 
		}
		return lBase;
	}

}
