// Stand-in for the Singular SDK's short-link callback (Singular is not on Maven Central).
package I3;

public interface a_2 {
    void onError(String error);

    void onSuccess(String shortLink);
}
