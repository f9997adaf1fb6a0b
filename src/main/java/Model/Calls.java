/*
 * Holds one call string in a public field set by the constructor.
 */
package Model;

public class Calls {
    public String call;
    public Calls(String call){
        this.call = call;
    }
}
