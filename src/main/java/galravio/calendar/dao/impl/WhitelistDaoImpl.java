/*
 * Creates, updates, deletes and lists whitelist entries, each made of an expression and a type,
 * through Active Objects.
 */
package galravio.calendar.dao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import galravio.calendar.dao.WhitelistDao;
import galravio.calendar.dto.whitelist.WhitelistItemForm;
import galravio.calendar.model.WhitelistItem;

import java.util.Arrays;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import net.java.ao.DBParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WhitelistDaoImpl implements WhitelistDao {
    private final ActiveObjects ao;

    @Autowired
    public WhitelistDaoImpl(@ComponentImport ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public WhitelistItem create(WhitelistItemForm form) {
        return ao.create(WhitelistItem.class,
                new DBParam("EXPRESSION", form.getExpression()),
                new DBParam("TYPE", form.getType()));
    }

    @Override
    public WhitelistItem update(int id, WhitelistItemForm form) {
        WhitelistItem item = ao.get(WhitelistItem.class, id);
        // A missing ID on update is raised as an HTTP 404 from this layer. By contrast, delete
        // with a missing ID does nothing.
        if (item == null)
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        item.setExpression(form.getExpression());
        item.setType(form.getType());
        item.save();
        return item;
    }

    @Override
    public void delete(int id) {
        WhitelistItem item = ao.get(WhitelistItem.class, id);
        if(item != null)
            ao.delete(item);
    }

    @Override
    public List<WhitelistItem> getAll() {
        // Returns every row with no filter or ordering, as a fixed-size list backed by the array.
        return Arrays.asList(ao.find(WhitelistItem.class));
    }
}
