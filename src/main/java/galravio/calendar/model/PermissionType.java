/*
 * Kinds of grantee a Permission can target, parsed strictly from text.
 */
package galravio.calendar.model;

public enum PermissionType {
  USER, GROUP, PROJECT_ROLE;

  /**
   * Only the exact upper-case names match; "user", a padded string or null all throw
   * IllegalArgumentException.
   */
  static public PermissionType fromString(String type) {
    if ("USER".equals(type)) {
      return USER;
    }else if ("GROUP".equals(type)) {
      return GROUP;
    }else if ("PROJECT_ROLE".equals(type)) {
      return PROJECT_ROLE;
    }

    throw new IllegalArgumentException("Can't parse PermissionType");
  }
}
