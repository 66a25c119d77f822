/* Stand-in for the treasury framework's database route names: a route the SQL stand-in accepts and
 * ignores, since it has only one database. */
package kd.tmc.fbp.common.constant;

public class DBRouteConst {

    public static final String BASE = "base";
}
