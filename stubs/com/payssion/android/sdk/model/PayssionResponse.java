// Stand-in for the Payssion SDK (com.payssion.android.sdk), which is not served: the response type
// that the app's Payssion handlers receive. The app reads nothing from it; it only passes it on.
package com.payssion.android.sdk.model;

import java.io.Serializable;

public class PayssionResponse implements Serializable {
}
