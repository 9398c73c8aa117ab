/*
 * Holds only string constants and has no methods or state: one fixed activation code value, a set
 * of KEY_ names and a set of TAG_ names.
 */
package com.telteren.licensemanager.util;

/**
 * <p> Description: Constants used in the License Manager. </p>
 */
public final class LicenseManagerConstants
{

  public static final String
    TRIAL_ACTIVATION_CODE = "FREETRIAL";

  public static final String
    KEY_PRODUCT_UUID = "productUUID",
    KEY_VERSION_NUMBER = "versionNumber",
    KEY_REGISTRATION_CODE = "registrationCode",
    KEY_ACTIVATION_CODE = "activationCode",
    KEY_INTERNAL_IP = "internalIP",
    KEY_MACHINEID = "machineId",
    KEY_LICENSE_CERT_UUID = "licenseCertUUID";

  /**
   * Four TAG_ constants reuse the matching KEY_ constants, so a change to one of those KEY_ values
   * also changes its TAG_ twin; TAG_LICENSE_CERT_UUID repeats its KEY_ value as a separate literal
   * and does not follow such changes.
   */
  public static final String
    TAG_USAGE_VALID = "usageValid",
    TAG_LICENSE_CERT = "licenseCert",
    TAG_LICENSE_CERT_UUID = "licenseCertUUID",
    TAG_MACHINE_ID = KEY_MACHINEID,
    TAG_REGISTRATION_CODE = KEY_REGISTRATION_CODE,
    TAG_ACTIVATION_CODE = KEY_ACTIVATION_CODE,
    TAG_EXPIRATION_DATE = "expirationDate",
    TAG_PRODUCT_UUID = KEY_PRODUCT_UUID,
    TAG_FIRST_INVALID_VERSION = "firstInvalidVersion",
    TAG_IS_REVOKED = "isRevoked",
    TAG_IS_TRIAL = "isTrial",
    TAG_ENABLED_FEATURES = "enabledFeatures",
    TAG_FEATURE = "feature",
    TAG_FAILURE_MSG = "failureMsg",
    TAG_SERVER_RESPONSE = "serverResponse",
    TAG_LICENSE_CERT_KEY = "licenseCertKey",
    TAG_LICENSE_CERT_SIGN = "licenseCertSign";

}
