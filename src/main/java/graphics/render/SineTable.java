/*
 * Samples one sine period at 65536 steps, scaled by amplitude; lookup keeps the low 16 bits of the
 * angle, so 16384 and 81920 both give amplitude.
 */
package graphics.render;

/**
 * Precomputed trig table
 */
public class SineTable {
  public int[] table;
  public int lookup(int angle) {
    return table[((char)angle)];
  }
  public SineTable(int amplitude) {
    table = new int[65536];
    for (int i = 0; i < 65536; i++) {
      table[i] = (int)(Math.sin( i / ( 65536. / ( 2. * Math.PI ) ) ) * amplitude);
    }
  }
}
