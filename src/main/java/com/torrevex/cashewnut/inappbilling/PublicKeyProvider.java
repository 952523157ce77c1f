/*
 * Supplies the base64-encoded public key used to build BillingHelper instances. It picks one of
 * two fixed keys according to the app variant in AppConfig.
 */
package com.torrevex.cashewnut.inappbilling;

import com.torrevex.cashewnut.AppConfig;

final class PublicKeyProvider {
    public static String getPublicKey() {
        String base64PublicKey;
        try {
            // Only the AQUA_LAW variant gets the first key; every other variant value falls
            // through to the second.
            if (AppConfig.variant == AppConfig.VARIANT_AQUA_LAW) {
                base64PublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgJR+EYMtyugkKQZAUqFZnvxVynHibCP1WzQP5NUZzlqFHnz6lpw6H8Nwm2vg714qcGivq63zVrjpfrL+1Lp8ccm9SaDdiYJAsERzzeW/wCJwSLEm1qlQiB1zxqfo6ibfNHhrtox9nid+sQWlb8qJAedRVahGZPbmoag28xnvOOItBDuCVDZrIgla3fyjUQRQOBI8GFcYrimh2hynA8XzkfO4IJdkR9B2iCBkhRCxR5uhcNJVAg/hFNa9m25DzWaaiWl9wRcol/bms3iJ8J53z5xUgRLgOe9BXBv7G+u9kFS6AnzrgPFijrT7hIj0sEpHMBjMoKeWHwOB7GZ28Xa7NQIDAQAB";
            } else {
                base64PublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjFkeehnW+LnZ/oiuk2ow0fjsg9yyMxbu5gJna63fx0Pandl1kUfKvCTNVVQROICIbB4xwLlWBAtqNax4NbFhylt50wmPsm9IfwnXh5yNCUZ0RZWy6BXLlTjP5xDHqVybNSqmgAxbZvEnAa9xA1x7TvzZlB51J6pNlz8lQg9Dc/eEVLmIKIRv+y12UTtFRY9jSyzEjYvYaG00JyiTHVNI/q0j3tDR5YHrCA2Jq3I9+V1TgZ3V6x6Wye6HfvSL39dvEWiPaAnTXGUI5iY1CZPMSaFT95yf8SMtkoltMJ4iaJ19nWpP/68FBcWHUBpT/NAtWS+rgDiqr54TfPZC6B2/7wIDAQAB";
            }
        } catch (Exception e) {
            // If reading the configuration throws, the trace is printed and a fixed literal is
            // returned, so callers always get a non-null string.
            e.printStackTrace();
            base64PublicKey = "dummy_value";
        }
        return base64PublicKey;
    }
}
