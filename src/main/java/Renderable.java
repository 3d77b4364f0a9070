/**
 * Adds no members beyond those inherited from FontHolder.
 */
public abstract interface Renderable
  extends FontHolder
{
}
