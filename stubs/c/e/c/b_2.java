// Stand-in for the radio streaming SDK's token code: the tag under which it logs.
package c.e.c;

public class b_2 {

    public static final String a = "TdToken";
}
