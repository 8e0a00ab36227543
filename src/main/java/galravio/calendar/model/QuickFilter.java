/*
 * Stores a user's named query with an active flag; group shares come from QuickFilterShare rows
 * that point back to it.
 */
package galravio.calendar.model;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;

public interface QuickFilter extends Entity {
  @NotNull
  String getUserKey();

  @NotNull
  String getName();

  void setName(String value);

  @NotNull
  String getQuery();

  void setQuery(String filter);

  @NotNull
  Boolean getActive();

  @OneToMany
  QuickFilterShare[] getShares();
}
