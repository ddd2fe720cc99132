package n;

/**
 * A request that has been prepared for execution.
 */
public interface e extends Cloneable {

  /**
   * Extending Cloneable here declares no clone method of its own.
   */
  y a();

  a0 E();

  /**
   * Reports the outcome of this call to {@code responseCallback}.
   */
  void s(f responseCallback);

}
