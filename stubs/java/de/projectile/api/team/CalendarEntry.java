/*
 * Replacement of the Projectile REST client (de.projectile), written for this project from its
 * callers. A Java interface whose methods have throwing defaults, because the project's
 * CalendarItem implements it through Groovy's @Delegate, which the Java stubs of the joint
 * compilation don't show; the compiled CalendarItem delegates every method.
 */
package de.projectile.api.team;

import java.util.Date;
import java.util.List;

public interface CalendarEntry
{

  default String getId() { throw new UnsupportedOperationException(); }

  default long getTimestamp() { throw new UnsupportedOperationException(); }

  default String getType() { throw new UnsupportedOperationException(); }
  default void setType( String type ) { throw new UnsupportedOperationException(); }

  default Date getStart() { throw new UnsupportedOperationException(); }
  default void setStart( Date start ) { throw new UnsupportedOperationException(); }

  default Date getEnd() { throw new UnsupportedOperationException(); }
  default void setEnd( Date end ) { throw new UnsupportedOperationException(); }

  default String getDescription() { throw new UnsupportedOperationException(); }
  default void setDescription( String description ) { throw new UnsupportedOperationException(); }

  default List<String> getEmployees() { throw new UnsupportedOperationException(); }
  default void setEmployees( List<String> employees ) { throw new UnsupportedOperationException(); }

  default String getTimeEntry_Category() { throw new UnsupportedOperationException(); }
  default void setTimeEntry_Category( String category ) { throw new UnsupportedOperationException(); }

  default String getTimeEntry_Name() { throw new UnsupportedOperationException(); }
  default void setTimeEntry_Name( String name ) { throw new UnsupportedOperationException(); }

  default boolean getTimeEntry_Private() { throw new UnsupportedOperationException(); }
  default void setTimeEntry_Private( boolean isPrivate ) { throw new UnsupportedOperationException(); }

  default String getTimeEntry_Text1() { throw new UnsupportedOperationException(); }
  default void setTimeEntry_Text1( String text ) { throw new UnsupportedOperationException(); }

  default String getAction_Note() { throw new UnsupportedOperationException(); }
  default void setAction_Note( String note ) { throw new UnsupportedOperationException(); }

  default String getMeeting_Notes() { throw new UnsupportedOperationException(); }
  default void setMeeting_Notes( String notes ) { throw new UnsupportedOperationException(); }

  default String getTodo_Note() { throw new UnsupportedOperationException(); }
  default void setTodo_Note( String note ) { throw new UnsupportedOperationException(); }

  default String getJob_Note() { throw new UnsupportedOperationException(); }
  default void setJob_Note( String note ) { throw new UnsupportedOperationException(); }

}
