package com.example.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Jobs 28-30: plain, prepared and batched SQL on H2 through DriverManager and a DataSource.
 */
public class Jdbc {

    public static void main(String[] args) throws Exception {
        new Jdbc().run();
        Thread.sleep(1500);
    }

    public void run() throws Exception {
        Connection c = DriverManager.getConnection("jdbc:h2:mem:t");
        Statement s = c.createStatement();
        s.execute("create table person(id int, name varchar(20))");
        PreparedStatement insert = c.prepareStatement("insert into person values(?,?)");
        insert.setInt(1, 5);
        insert.setString(2, "ann");
        insert.addBatch();
        insert.setInt(1, 6);
        insert.setString(2, "bob");
        insert.addBatch();
        insert.executeBatch();
        s.addBatch("update person set name='cy' where id=7");
        s.executeBatch();
        PreparedStatement query = c.prepareStatement("select name from person where id=?");
        query.setInt(1, 5);
        query.executeQuery().close();
        ResultSet rs = s.executeQuery("select name from person order by id");
        rs.next();
        rs.getString(1);
        rs.next();
        rs.getString("NAME");
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL("jdbc:h2:mem:t");
        ds.getConnection().close();
        c.close();
    }
}
