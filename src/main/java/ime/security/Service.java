package ime.security;

import apf.util.BusinessException;
import apf.util.SessionContext;

import ime.security.entity.Principal;
import ime.security.entity.Role;

/**
 * Permission checks against the role of the thread's logged-in principal.
 */
public class Service {
	public static void checkPermission(SessionContext ctx, String permission) throws BusinessException {
		Long id = LoginSession.currentPrincipalId();
		Principal p = id == null ? null : ctx.getEntityManager().find(Principal.class, id);
		if (p == null)
			throw new BusinessException("Security.NoLogin", "尚未登入。");
		Role role = p.getRoles();
		if (role != null && role.getPermissions().contains(permission))
			return;
		throw new BusinessException("Security.NoPermission", "没有权限：" + permission);
	}

	/**
	 * The same check; the flag is taken in the callers' form and changes nothing here.
	 */
	public static void checkPermission(SessionContext ctx, String permission, boolean flag) throws BusinessException {
		checkPermission(ctx, permission);
	}
}
