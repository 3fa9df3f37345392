/*
 * Stand-in for the tabs part of jQuery Tools' jquery.tools.min.js, which no package registry
 * serves. The build writes jquery.tools.min.js as jQuery (org.webjars:jquery) followed by this
 * file. It gives the one call the log book page makes:
 *   $("ul.tabs").tabs("> .pane", { onClick: function(event, tabIndex) {...} });
 * The links of each list are its tabs; the panes are the children of the list's parent that
 * the selector names. A click shows the pane of the same index, hides the others, marks the tab
 * "current" and then calls onClick. The first tab is shown at once.
 */
(function($) {
	$.fn.tabs = function(paneSelector, conf) {
		conf = conf || {};
		return this.each(function() {
			var root = $(this);
			var tabs = root.find("a");
			var panes = root.parent().children(paneSelector.replace(/^\s*>\s*/, ""));
			function show(index, event) {
				tabs.removeClass("current").eq(index).addClass("current");
				panes.hide().eq(index).show();
				if (conf.onClick) {
					conf.onClick.call(root, event || $.Event("click"), index);
				}
			}
			tabs.each(function(index) {
				$(this).click(function(event) {
					event.preventDefault();
					show(index, event);
				});
			});
			if (tabs.length > 0) {
				show(0);
			}
		});
	};
})(jQuery);
