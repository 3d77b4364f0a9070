/**
 * Marker type that adds nothing to FontHolder.
 */
public interface Renderable
  extends FontHolder
{
}
