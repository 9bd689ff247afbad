package ws.cysano.im.model.chat;

/**
 * An integer pair.
 */
public class IntPair {
  /**
   * The first element of the pair.
   */
  public int first;

  /**
   * The second element of the pair.
   */
  public int second;

  /**
   * Leaves both elements at zero; callers set the public fields directly.
   */
  public IntPair() {
  }

  public IntPair(int f, int s) {
    first = f;
    second = s;
  }
}
