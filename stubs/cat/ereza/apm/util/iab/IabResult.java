// Stand-in for the in-app billing helper's IabResult: a response code (0 is success) and a message.
package cat.ereza.apm.util.iab;

public class IabResult {

	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		// The message is kept as given, whereas the billing helper's IabResult adds the response
		// code's description to it.
		this.message = message;
	}

	public boolean isSuccess() {
		return this.response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String getMessage() {
		return this.message;
	}
}
