// Stand-in for the Singular SDK's configuration: API key and secret, link handler (h), its
// timeout in seconds (i), and the link the app was opened with (g, j = opened through ACTION_VIEW).
package I3;

import android.net.Uri;

public class c_2 {
    public String a;
    public String b;
    public Object c;
    public Uri g;
    public d_2 h;
    public long i;
    public boolean j;

    public c_2(String apiKey, String secret) {
        a = apiKey;
        b = secret;
    }
}
