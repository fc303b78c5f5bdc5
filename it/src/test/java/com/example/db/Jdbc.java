/*
 * Runs one pass of JDBC work for each URL argument, or for the in-memory H2 database t when there
 * are none. Each pass creates a person table, inserts two rows as a prepared batch, runs an update
 * as a statement batch, queries by a bound id and in order, reads values by index and label, opens
 * and closes a connection from a DataSource of the matching driver, reads date and time literals,
 * then drops the table.
 */
package com.example.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * Plain, prepared and batched SQL on H2 (or the database of each URL argument: H2 or PostgreSQL) through
 * DriverManager and a DataSource, and a SELECT of dates.
 */
public class Jdbc {

    public static void main(String[] args) throws Exception {
        // Two equal H2 URLs give two passes on the same database name; the drop at the end of run
        // lets the next pass create the table again.
        for (String url : args.length > 0 ? args : new String[] {"jdbc:h2:mem:t"}) {
            new Jdbc().run(url);
        }
        Thread.sleep(1500);
    }

    public void run(String url) throws Exception {
        Connection c = DriverManager.getConnection(url);
        Statement s = c.createStatement();
        s.execute("create table person(id int, name varchar(20))");
        PreparedStatement insert = c.prepareStatement("insert into person values(?,?)");
        insert.setInt(1, 5);
        insert.setString(2, "ann");
        insert.addBatch();
        insert.setInt(1, 6);
        insert.setString(2, "bob");
        insert.addBatch();
        // Both rows, 5/ann and 6/bob, go in one batch.
        insert.executeBatch();
        // No row has id 7, so this batched update changes no row.
        s.addBatch("update person set name='cy' where id=7");
        s.executeBatch();
        PreparedStatement query = c.prepareStatement("select name from person where id=?");
        query.setInt(1, 5);
        query.executeQuery().close();
        ResultSet rs = s.executeQuery("select name from person order by id");
        // Rows come in id order, ann then bob; the second is read by its label instead of its
        // index.
        rs.next();
        rs.getString(1);
        rs.next();
        rs.getString("NAME");
        DataSource ds;
        // Any URL that does not start with jdbc:h2: is treated as PostgreSQL.
        if (url.startsWith("jdbc:h2:")) {
            JdbcDataSource h2 = new JdbcDataSource();
            h2.setURL(url);
            ds = h2;
        } else {
            PGSimpleDataSource pg = new PGSimpleDataSource();
            pg.setURL(url);
            ds = pg;
        }
        ds.getConnection().close();
        // Column 4 is read with getObject, so the driver chooses its Java type, unlike the typed
        // getters for columns 1 to 3.
        ResultSet dates = s.executeQuery("select date '2020-01-02' as d, time '10:11:12' as t,"
                + " timestamp '2020-01-02 10:11:12' as ts, date '2020-01-03' as o");
        dates.next();
        dates.getDate(1);
        dates.getTime(2);
        dates.getTimestamp(3);
        dates.getObject(4);
        s.execute("drop table person");
        c.close();
    }
}
