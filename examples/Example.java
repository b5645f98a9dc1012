import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Connects through DriverManager, creates a table, fills it, queries it and prints the rows.
 * Usage: java -cp target/classes examples/Example.java URL USER PASSWORD
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		Class.forName("com.selberix.jdbc.CacheDriver");
		try (Connection connection = DriverManager.getConnection(args[0], args[1], args[2])) {
			Statement statement = connection.createStatement();
			statement.executeUpdate("CREATE TABLE PEOPLE (NAME VARCHAR(40), AGE INTEGER)");
			statement.executeUpdate("INSERT INTO PEOPLE VALUES ('Ada', 36)");
			statement.executeUpdate("INSERT INTO PEOPLE VALUES ('Alan', 41)");
			ResultSet rows = statement.executeQuery("SELECT NAME, AGE FROM PEOPLE ORDER BY NAME");
			while (rows.next())
				System.out.println(rows.getString(1) + " " + rows.getInt(2));
			statement.executeUpdate("DROP TABLE PEOPLE");
		}
	}
}
