            $(function() {
                var utils = $.pivotUtilities;
                var renderers = $.extend({}, utils.renderers, utils.c3_renderers, utils.d3_renderers, utils.export_renderers);
                var data = $.csv.toArrays($("#output").text());
                $("#pivot_ui").pivotUI(data, $.extend({renderers: renderers, hiddenAttributes: [""]}, kwArgs));
            });
