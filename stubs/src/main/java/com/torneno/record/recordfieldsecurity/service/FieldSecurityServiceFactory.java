// Stand-in for the platform type: gives the field security service (see README.md).
package com.torneno.record.recordfieldsecurity.service;

public class FieldSecurityServiceFactory {

  /**
   * The stand-in host has no field security rules to validate in advance, so both forms give the
   * same service.
   */
  public FieldSecurityService getWithPrecedentQtcfValidation(boolean precedentQtcfValidation) {
    return new FieldSecurityService();
  }
}
