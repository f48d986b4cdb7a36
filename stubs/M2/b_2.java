// Stand-in for Play In-App Review's ReviewInfo (obfuscated M2.b_2): the token of one review flow,
// here the package the flow was requested for.
package M2;

public class b_2 {

    private final String packageName;

    public b_2(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
