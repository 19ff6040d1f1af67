/*
 * A JPA entity for IME_Group. Each node points to its parent, and a node's children are found by
 * querying for the groups whose parent is that node.
 */
package ime.core.entity;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A node of a domain's organisation tree.
 */
@Entity
@Table(name="IME_Group")
public class Group {
	private long id;
	private String name;
	private Group parent;

	@Id
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	@ManyToOne(fetch=FetchType.EAGER)
	@JoinColumn(name="Parent_ID")
	public Group getParent() {
		return parent;
	}
	public void setParent(Group parent) {
		this.parent = parent;
	}

	/**
	 * The group of that name below this one, searched level by level; null when there is none.
	 */
	@SuppressWarnings("unchecked")
	public Group findFromName(String name) {
		SessionContext ctx = null;
		try {
			// Each recursive call borrows the same thread session as a non-creator, so only the
			// outermost call closes it.
			ctx = EntityManagerUtil.currentContext();
			List<Group> level = ctx.getEntityManager().createQuery("from Group g where g.parent.id = :id")
					.setParameter("id", id).getResultList();
			// Direct children are checked first, then each child's whole subtree in turn, in query
			// order. For example, with children A then B, a match three levels down under A is
			// returned before a match two levels down under B.
			for (Group g : level)
				if (g.getName().equals(name))
					return g;
			for (Group g : level) {
				Group found = g.findFromName(name);
				if (found != null)
					return found;
			}
			return null;
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}
}
