// Stand-in for the ROM's framework: MIUI's configuration class, which the module's hooks look up:
// the class only, with no members.
package android.content.res;

public class MiuiConfiguration {
}
