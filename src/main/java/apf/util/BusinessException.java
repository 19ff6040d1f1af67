package apf.util;

/**
 * A business rule failure, with a code that names the rule and a message for the user.
 */
public class BusinessException extends Exception {
	private static final long serialVersionUID = 1L;
	private String code;

	public BusinessException(String code, String message) {
		super(message);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
