/*
 * Supplies a JsmHelper when one exists, otherwise an empty Optional.
 */
package galravio.calendar.jsm;

import java.util.Optional;

public interface JsmHelperFactory {
    Optional<JsmHelper> get();
}
