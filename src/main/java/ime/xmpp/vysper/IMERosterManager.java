/*
 * Builds each logged-in user's contact list from the database. The list holds every principal of
 * the user's domain that has state 0 and is outside group 1, each filed under the chain of
 * department groups above its own group. A roster is built only while the user has an open
 * session. rosterMap caches it per entity and drops it when a lookup finds no session. Every
 * lookup with a session also hands the session's login time to VysperServer.
 */
package ime.xmpp.vysper;

import apf.util.EntityManagerUtil;

import ime.core.Environment;
import ime.core.entity.Domain;
import ime.core.entity.Group;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.modules.roster.AskSubscriptionType;
import org.apache.vysper.xmpp.modules.roster.MutableRoster;
import org.apache.vysper.xmpp.modules.roster.Roster;
import org.apache.vysper.xmpp.modules.roster.RosterGroup;
import org.apache.vysper.xmpp.modules.roster.RosterItem;
import org.apache.vysper.xmpp.modules.roster.SubscriptionType;
import org.apache.vysper.xmpp.modules.roster.persistence.AbstractRosterManager;
import org.apache.vysper.xmpp.server.SessionContext;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * 联系人模块定制化
 */
public class IMERosterManager extends AbstractRosterManager {

    // read and written on the session threads of users logging in at the same time
    private Map<Entity, MutableRoster> rosterMap = new ConcurrentHashMap<Entity, MutableRoster>();

    /**
     * Adding a roster stores nothing extra and returns the same roster computed for the bare JID.
     */
    @Override
    protected Roster addNewRosterInternal(Entity entity) {
        return retrieveRosterInternal(entity.getBareJID());
    }

    @Override
    protected Roster retrieveRosterInternal(Entity entity) {
        /*
         * 如果当前用户没有登录则返回空集合
         */
        List<SessionContext> list = VysperServer.instance().getXMPPServer().getServerRuntimeContext().getResourceRegistry().getSessions(entity);
        // With no session the cached roster is dropped and an empty one returned, so a later login
        // rebuilds it from current data.
        if (list.isEmpty()) {
            rosterMap.remove(entity);
            return new MutableRoster();
        }

        // the login time of each new session is kept, also when its roster is cached
        SessionContext context = list.get(0);
        VysperServer.instance().addUserOnlineTime(context.getSessionId(), new Date());
        // A cached roster is returned as it is. Changes to principals or groups made after it was
        // built show only after a lookup made while the user has no session has removed it.
        if (rosterMap.containsKey(entity))
            return rosterMap.get(entity);
        MutableRoster roster = new MutableRoster();
        // The node has the form loginId$domainName, so "alice$sales" gives the domain name
        // "sales".
        String domainName = entity.getNode().split("\\$")[1];
        List<Map<String, Object>> user = new ArrayList<Map<String, Object>>();
        apf.util.SessionContext ctx = null;
        try {
            ctx = EntityManagerUtil.currentContext();
            Session session = ctx.getHibernateSession();
            Domain domain = Environment.instance().getDomain(domainName);
            StringBuilder sb = new StringBuilder();
            // The group named "%DepartmentRoot%" under the domain's main group is where the parent
            // walk below stops.
            Group group = Environment.instance().getGroup(domain.getMainGroup().getId()).findFromName("%DepartmentRoot%");
            // Joins each principal to its group, skips group 1 and principals whose state is not
            // 0, keeps only this domain, and sorts by group id.
            sb.append("select g.id,g.name,g.parent.id,p.id,p.loginId,p.domain.name,p.name from Group g, Principal p where g.id=p.group.id and ")
                    .append("p.group.id != :sysGroupId and p.state = :state and p.domain.id = :domainId order by g.id");
            Query qry = session.createQuery(sb.toString());
            qry.setParameter("sysGroupId", 1L);
            qry.setParameter("state", 0);
            qry.setParameter("domainId", domain.getId());

            for (Object obj : qry.list()) {
                Map<String, Object> tmp = new HashMap<String, Object>();
                // Each row is an Object[] in select-list order, so indexes 0 to 6 match the seven
                // selected columns.
                Object[] as = (Object[]) obj;
                tmp.put("group_id", as[0]);
                tmp.put("group_name", as[1]);
                tmp.put("group_parent_id", as[2]);
                tmp.put("principal_id", as[3]);
                tmp.put("principal_loginId", as[4]);
                tmp.put("principal_domain", as[5]);
                tmp.put("principal_name", as[6]);
                user.add(tmp);
            }

            for (Map<String,Object> map:user) {
                Long gid = (Long)map.get("group_id");
                Long pid = (Long)map.get("group_parent_id");
                // The path is built root-first by inserting at index 0: first the principal's own
                // group, then each parent until the parent id equals the root's id. Example: group
                // 12 "Dev" under 5 "R&D" under the root gives ["R&D/5", "Dev/12"], without the
                // root itself.
                List<RosterGroup> plist = new ArrayList<RosterGroup>();
                plist.add(0,new RosterGroup(map.get("group_name")+"/"+gid));
                while(!pid.equals(group.getId())){
                    Group gp = Environment.instance().getGroup(pid);
                    plist.add(0,new RosterGroup(gp.getName()+"/"+gp.getId()));
                    pid = gp.getParent().getId();
                }
                // Every contact gets subscription BOTH and ask-subscribed, so all domain members
                // appear as mutually subscribed. The contact JID uses the requesting entity's
                // domain, and the name is "name/id".
                RosterItem item = new RosterItem(EntityImpl.parse(map.get("principal_loginId") + "$" + map.get("principal_domain") + "@" + entity.getDomain()), SubscriptionType.BOTH, AskSubscriptionType.ASK_SUBSCRIBED);
                item.setGroups(plist);
                item.setName(map.get("principal_name").toString()+"/"+map.get("principal_id"));
                roster.addItem(item);
            }
            // cached only once it is whole, so a failed build is made again on the next request
            rosterMap.put(entity, roster);
        } catch (Exception ex) {
            // After an error the partly filled roster is still returned.
            ex.printStackTrace();
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }

        return roster;
    }
}
