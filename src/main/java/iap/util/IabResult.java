/*
 * Pairs a billing response code with a message that appends the code and, for codes 0 to 8, its
 * name from BILLING_RESPONSES. Only code 0 counts as success.
 */
package iap.util;

/**
 * 内购操作的结果：应答码与说明。
 */
public class IabResult {
    static final String[] BILLING_RESPONSES = {"OK", "User Canceled", "Service Unavailable", "Billing Unavailable",
            "Item unavailable", "Developer Error", "Error", "Item Already Owned", "Item not owned"};

    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // For example, code 3 gives "... (response: 3:Billing Unavailable)", while -1005 is out of
        // range and gives "... (response: -1005)".
        String desc = (response >= 0 && response < BILLING_RESPONSES.length) ? ":" + BILLING_RESPONSES[response] : "";
        mMessage = message + " (response: " + response + desc + ")";
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String toString() {
        return "IabResult: " + mMessage;
    }
}
