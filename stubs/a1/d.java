/* Stand-in for the obfuscated consent SDK (not served, not rebuilt): the update's parameters. */
package a1;

public class d {

    final boolean underAgeOfConsent;

    private d(boolean underAgeOfConsent) {
        this.underAgeOfConsent = underAgeOfConsent;
    }

    /** Builder: b sets whether the user is tagged under the age of consent, a builds. */
    public static class a_2 {
        private boolean underAgeOfConsent;

        public a_2 b(boolean underAgeOfConsent) {
            this.underAgeOfConsent = underAgeOfConsent;
            return this;
        }

        public d a() {
            return new d(underAgeOfConsent);
        }
    }
}
