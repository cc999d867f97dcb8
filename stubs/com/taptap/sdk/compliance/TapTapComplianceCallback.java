// Stand-in for the TapTap anti-addiction callback (the service is not part of this project).
package com.taptap.sdk.compliance;

import java.util.Map;

public interface TapTapComplianceCallback {
    void onComplianceResult(int code, Map<String, Object> extra);
}
