// Stand-in for the binder interface of an OAID service (not served).
package com.dravavo.bridge;

import android.os.IInterface;

public interface IOaidInterface extends IInterface {
    String getOaid();
}
