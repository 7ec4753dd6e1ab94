package synchronization;

/**
 * Result of MobileSync.RestCall. Data is the text the office sent back; Result holds the same
 * text for the callers that read it under that name (users.brUsers).
 */
public class beRestCallResult {
	public enumErrorCode ErrorCode = enumErrorCode.UNDEFINED;
	public String Message = "";
	public String Data = "";
	public String Result = "";

	/**
	 * UNDEFINED, SYNC_PENDING, LOGIN_EXCEPTION and UNIT_NOT_ASSIGNED are the codes users.Login
	 * uses for its own outcomes (-1, 5, 10, -909).
	 */
	public enum enumErrorCode {
		OK(1), SERVERMESSAGE(2), PROVISIONING(3), CONNECTION_ERROR(4), CONNECTION_DISABLED(6),
		REQUEST_EXCEPTION(7), RESPONSE_INVALID(8),
		UNDEFINED(-1), SYNC_PENDING(5), LOGIN_EXCEPTION(10), UNIT_NOT_ASSIGNED(-909);

		private int value;

		enumErrorCode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static enumErrorCode fromInteger(int value) {
			for (enumErrorCode code : enumErrorCode.values()) {
				if (code.value == value)
					return code;
			}
			return UNDEFINED;
		}
	}
}
