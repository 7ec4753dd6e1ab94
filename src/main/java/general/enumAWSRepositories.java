/*
 * Lists storage repositories by integer code and gives each a bucket name, an endpoint and a
 * lock-step flag.
 */
package general;

public enum enumAWSRepositories {
	AWS(1), SERVER_1(2);

	private int value = 1;

	private enumAWSRepositories(int value) {
		try {
			this.value = value;
		} catch (Exception ex) {
			this.value = 1;
		}
	}

	public int getValue() {
		return value;
	}

	/**
	 * Only code 1 is matched, so every other value, 2 included, falls back to AWS.
	 */
	public static enumAWSRepositories fromInteger(int value) {

		switch (value) {
		case 1:
			return AWS;
		}

		return AWS;
	}

	/**
	 * Both paths return the same text, so SERVER_1 shares AWS's bucket, and likewise its endpoint
	 * and flag below.
	 */
	public String bucketName() {
		switch (this) {
		case AWS:
			return "storage.example";
		}
		return "storage.example";
	}

	public String endPoint() {
		switch (this) {
		case AWS:
			return "https://s3.amazonaws.com";
		}
		return "https://s3.amazonaws.com";
	}

	public boolean useLockStep() {
		switch (this) {
		case AWS:
			return true;
		}
		return true;
	}

}
